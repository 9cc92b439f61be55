/*
 * Member listing gate that wraps the base list call in a bounded retry loop for bad-request
 * failures, pausing between attempts.
 */
package com.company.office365.teams.gate.impl;

import com.company.core.data.GateCriteria;
import com.company.core.util.SkipItem;
import com.company.office365.outlook.gate.AbstractOffice365Gate;
import com.company.office365.outlook.gate.model.ResponseBody;
import com.company.office365.teams.data.TeamsSessionFactory;
import com.company.office365.teams.gate.MemberGate;
import com.company.office365.teams.gate.model.Member;
import com.company.office365.teams.util.TeamsUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.Constants;
import com.company.product.util.ThreadUtils;

import java.util.List;
import java.util.function.Consumer;

public class MemberGateImpl extends AbstractOffice365Gate<Member> implements MemberGate {

    public MemberGateImpl(TeamsSessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    @Override
    public ResponseBody<List<Member>> list(GateCriteria criteria, Consumer<ResponseBody<List<Member>>> callback,
                                           Consumer<SkipItem> callbackSkip) {
        // Counts only bad-request retries: the first 20 such failures sleep and loop, so
        // super.list runs at most 21 times, and failure 21 sees 20 < 20 as false and is rethrown.
        int retryCount = 0;
        while (true) {
            try {
                return super.list(criteria, callback, callbackSkip);
            } catch (CommonException e) {

                // Short-circuit evaluation means other CommonExceptions never advance the counter;
                // each wait lasts 10 × Constants.MILLIS_IN_SECOND milliseconds.
                if (TeamsUtil.isBadRequestException(e) && retryCount++ < 20) {
                    ThreadUtils.sleep(Constants.MILLIS_IN_SECOND * 10L);
                } else {
                    // Reached both for non-bad-request errors and when the retries run out; the
                    // original exception is rethrown unchanged.
                    getSessionFactory().warn("retry reached for URL: \"{}\"", criteria.getUri());
                    throw e;
                }
            }
        }
    }
}
