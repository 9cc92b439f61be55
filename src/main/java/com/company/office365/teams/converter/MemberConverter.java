/*
 * Maps Teams conversation members to and from the Outlook UserRow. A row becomes a Graph member
 * payload carrying a fixed user-member type, a role list and a userBind URL built from the row's
 * externalId. A member DTO becomes a UserRow whose type is OWNER or MEMBER, decided by its roles.
 */
package com.company.office365.teams.converter;

import com.company.core.converter.AbstractConverter;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.UserType;
import com.company.office365.teams.gate.model.Member;
import com.company.office365.teams.util.TeamsUtil;

import org.springframework.core.convert.converter.Converter;
import org.springframework.stereotype.Component;

@Component
public class MemberConverter extends AbstractConverter<Member, UserRow> {

	@Override
	protected Converter<UserRow, Member> row2dto() {
		return new Converter<UserRow, Member>() {
			@Override
			public Member convert(UserRow row) {
				Member dto = new Member();
				// Every member built from a row is typed as an Azure AD user conversation member.
				dto.setType("#microsoft.graph.aadUserConversationMember");
				// UserType.OWNER gets the owner roles; every other type gets the shared empty
				// roles list.
				dto.setRoles(UserType.OWNER.equals(row.getType()) ? TeamsUtil.MEMBER_OWNER_ROLES
						: TeamsUtil.MEMBER_EMPTY_ROLES);
				// The bind URL is built from externalId, so a row with no externalId yields
				// whatever TeamsUtil makes of null.
				dto.setUserBind(TeamsUtil.generateMemberBindUrl(row.getExternalId()));
				return dto;
			}
		};
	}

	@Override
	protected Converter<Member, UserRow> dto2row() {
		return new Converter<Member, UserRow>() {
			@Override
			public UserRow convert(Member dto) {
				UserRow row = new UserRow();
				row.setExternalId(dto.getUserId());
				// principalName takes the DTO's raw display name, while displayName goes through
				// TeamsUtil.getMemberDisplayName.
				row.setPrincipalName(dto.getDisplayName());
				row.setDisplayName(TeamsUtil.getMemberDisplayName(dto));
				// Only the owner role maps to OWNER; guests and members are MEMBER. A null list
				// throws here.
				row.setType(dto.getRoles().containsAll(TeamsUtil.MEMBER_OWNER_ROLES) ? UserType.OWNER : UserType.MEMBER);
				row.setMail(dto.getEmail());
				return row;
			}
		};
	}

}
