/*
 * JPA repository for the second registration table, SipRegistrations_v2. It offers the same expiry
 * update and user-based deletes as the first registration repository, plus a sweep that removes
 * expired rows by comparing expires with a caller-supplied time. Each write returns the number of
 * rows it affected.
 */
package com.welrozo.db.telephony.main.repository;

import com.welrozo.condition.EnableIMSV2_SERVER;
import com.welrozo.db.telephony.main.entity.SipRegistrations_v2;

import org.springframework.context.annotation.Conditional;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Created only when this condition matches, apart from the conditions on the other registration
 * repository.
 */
@Conditional(value = { EnableIMSV2_SERVER.class })
@Repository
public interface SipRegistrationRepositoryV2 extends JpaRepository<SipRegistrations_v2, String> {

	// Clears the persistence context after the update, so entities read later carry the new
	// expires and pingExpires.
	@Transactional
	@Modifying(clearAutomatically = true)
	@Query("UPDATE SipRegistrations_v2 s SET s.expires = :expires, s.pingExpires = :pingExpires WHERE s.callId = :callId")
	int updateExpires(@Param("callId") String callId, @Param("expires") Long expires,
			@Param("pingExpires") Integer pingExpires);

	// Both user and contact must match; other contacts of the same user are kept.
	@Transactional
	@Modifying
	@Query("DELETE FROM SipRegistrations_v2 s WHERE s.sipUser = :sipUser AND s.contact = :contact")
	int deleteBySipUserAndContact(@Param("sipUser") String sipUser, @Param("contact") String contact);

	@Transactional
	@Modifying
	@Query("DELETE FROM SipRegistrations_v2 s WHERE s.sipUser = :sipUser")
	int deleteBySipUser(@Param("sipUser") String sipUser);

	// The comparison is inclusive. With now = 1000, a row with expires 1000 is removed and one
	// with 1001 stays. The caller must pass now in the same units that expires is stored in.
	@Transactional
	@Modifying
	@Query("DELETE FROM SipRegistrations_v2 s WHERE s.expires <= :now")
	int deleteExpired(@Param("now") Long now);
}
