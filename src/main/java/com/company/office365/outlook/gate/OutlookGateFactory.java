/*
 * Supplies the Outlook gates; the OAuth2 gate is created once per factory, lazily and under a
 * lock, so every caller shares one cached token.
 */
package com.company.office365.outlook.gate;

import com.company.core.gate.GateFactory;
import com.company.core.gate.OAuth2Gate;
import com.company.core.gate.model.TokenInfo;

public class OutlookGateFactory extends GateFactory {

    private OAuth2Gate<TokenInfo> oAuth2Gate;

    @Override
    public synchronized OAuth2Gate<TokenInfo> getOAuth2Gate() {
        if (oAuth2Gate == null) {
            oAuth2Gate = new Office365OAuth2Gate(getSessionFactory());
        }
        return oAuth2Gate;
    }

    public UserGate getUserGate() {
        return getInstance(UserGate.class);
    }
}
