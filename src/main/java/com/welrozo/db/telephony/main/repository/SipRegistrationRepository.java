/*
 * JPA repository for SIP registration rows keyed by a String id. Callers refresh a registration's
 * expiry by callId, remove rows by user, by user plus contact or by callId, and check for
 * existence by callId or user. Each write is a bulk JPQL statement that returns the number of rows
 * it changed.
 */
package com.welrozo.db.telephony.main.repository;

import com.welrozo.condition.EnableFEATUREIMS_SERVER;
import com.welrozo.db.telephony.main.entity.SipRegistrations;

import org.springframework.context.annotation.Conditional;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered only when this single condition matches.
 */
@Conditional(value = { EnableFEATUREIMS_SERVER.class })
@Repository
public interface SipRegistrationRepository extends JpaRepository<SipRegistrations, String> {

	// Sets expires and pingExpires on every row with this callId. Clearing the persistence context
	// afterwards makes later reads load the new values instead of cached entities. A return of 0
	// means no registration had that callId.
	@Modifying(clearAutomatically = true)
	@Transactional
	@Query("UPDATE SipRegistrations s SET s.expires = :expires, s.pingExpires = :pingExpires WHERE s.callId = :callId")
	int updateExpires(@Param("callId") String callId, @Param("expires") Long expires,
			@Param("pingExpires") Integer pingExpires);

	// Removes only rows where both user and contact match, so the user's other contacts stay
	// registered.
	@Modifying
	@Transactional
	@Query("DELETE FROM SipRegistrations s WHERE s.sipUser = :sipUser AND s.contact = :contact")
	int deleteBySipUserAndContact(@Param("sipUser") String sipUser, @Param("contact") String contact);

	// Removes every row of the user, whatever its contact.
	@Modifying
	@Transactional
	@Query("DELETE FROM SipRegistrations s WHERE s.sipUser = :sipUser")
	int deleteBySipUser(@Param("sipUser") String sipUser);

	@Modifying
	@Transactional
	@Query("DELETE FROM SipRegistrations s WHERE s.callId = :callId")
	int deleteByCallId(@Param("callId") String callId);

	// Derived existence checks that run a query without loading an entity.
	boolean existsByCallId(String callId);

	boolean existsBySipUser(String sipUser);
		
}
