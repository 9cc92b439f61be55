/*
 * Declares the member gate and the path segment for members.
 */
package com.company.office365.teams.gate;

import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.teams.gate.model.Member;

public interface MemberGate extends Office365Gate<Member> {
    String MEMBER_PATH = "members";
}
