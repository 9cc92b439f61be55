/*
 * Declares the channel gate with path segments for the channel collection and the primary channel.
 */
package com.company.office365.teams.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.teams.gate.model.Channel;

public interface ChannelGate extends Office365Gate<Channel> {
    String CHANNEL_PATH = "channels";
    String PRIMARY_CHANNEL_PATH = "primaryChannel";
}
