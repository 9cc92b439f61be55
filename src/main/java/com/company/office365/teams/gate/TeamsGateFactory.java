/*
 * A Spring prototype component that extends the OneDrive gate factory with accessors for seven
 * Teams gates. Each accessor resolves one gate through the inherited getInstance, passing its
 * implementation class. Because the scope is prototype, each bean lookup yields a new factory,
 * which EntryTeams links to a single session factory.
 */
package com.company.office365.teams.gate;

import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.teams.gate.impl.AppGateImpl;
import com.company.office365.teams.gate.impl.ChannelGateImpl;
import com.company.office365.teams.gate.impl.ChatMessageGateImpl;
import com.company.office365.teams.gate.impl.MemberGateImpl;
import com.company.office365.teams.gate.impl.TabGateImpl;
import com.company.office365.teams.gate.impl.TagGateImpl;
import com.company.office365.teams.gate.impl.TeamGateImpl;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

@Component
@Scope(value = SCOPE_PROTOTYPE)
public class TeamsGateFactory extends OneDriveGateFactory {

    /**
     * Returns the interface type so callers depend only on TeamGate; the implementation is fixed
     * by the class passed here, and the accessors below follow the same pattern.
     */
    public TeamGate getTeamGate() {
        return getInstance(TeamGateImpl.class);
    }

    public MemberGate getMemberGate() {
        return getInstance(MemberGateImpl.class);
    }

    public ChannelGate getChannelGate() {
        return getInstance(ChannelGateImpl.class);
    }

    public AppGate getAppGate() {
        return getInstance(AppGateImpl.class);
    }

    public TagGate getTagGate() {
        return getInstance(TagGateImpl.class);
    }

    public TabGate getTabGate() {
        return getInstance(TabGateImpl.class);
    }

    public ChatMessageGate getChatMessageGate() {
        return getInstance(ChatMessageGateImpl.class);
    }
}
