/*
 * JPA repository for SIP subscription rows, each linking a subscribing sipUser to a subToUser. It
 * deletes them by callId or by user pairs, refreshes expires and fullVia by callId, and lists the
 * other users watching a given user. Writes are bulk JPQL statements that return affected-row
 * counts.
 */
package com.welrozo.db.telephony.main.repository;

import com.welrozo.condition.EnableFEATUREIMS_SERVER;
import com.welrozo.condition.EnableRedisPubSub;
import com.welrozo.db.telephony.main.entity.SipSubscription;

import java.util.List;

import org.springframework.context.annotation.Conditional;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring registers it only when both conditions match.
 */
@Conditional(value = { EnableRedisPubSub.class, EnableFEATUREIMS_SERVER.class })
@Repository
public interface SipSubscriptionRepository extends JpaRepository<SipSubscription, String> {

	// All three of sipUser, subToUser and contact must match, so the pair's subscriptions from
	// other contacts survive.
	@Modifying
	@Transactional
	@Query("DELETE FROM SipSubscription s WHERE s.sipUser = :sipUser AND s.subToUser = :subToUser AND s.contact = :contact")
	int deleteBySipUserAndContact(@Param("sipUser") String sipUser, @Param("subToUser") String subToUser,
			@Param("contact") String contact);

	// Updates expires and fullVia on rows with this callId. clearAutomatically is off, so
	// SipSubscription entities already loaded keep their old values.
	@Modifying
	@Transactional
	@Query("UPDATE SipSubscription s SET s.expires = :expires, s.fullVia = :full_via WHERE s.callId = :callId")
	int updateExpires(@Param("callId") String callId, @Param("expires") Long expires,
			@Param("full_via") String full_via);

	// Returns 0 if no subscription has this callId.
	@Modifying
	@Transactional
	@Query("DELETE FROM SipSubscription s WHERE s.callId = :callId")
	int deleteByCallId(@Param("callId") String callId);

	boolean existsByCallId(String callId);
	
	// Excludes self-subscriptions. If user 100 watches itself and user 200 watches 100, only the
	// 200 row is returned for subToUser 100.
	@Query("SELECT s FROM SipSubscription s WHERE s.subToUser=:subToUser AND s.sipUser<>:subToUser")
	List<SipSubscription> findBySubToUser(@Param("subToUser") String subToUser);
	
	// Removes every subscription of this pair, for all contacts and callIds.
	@Modifying
	@Transactional
	@Query("DELETE FROM SipSubscription s WHERE s.sipUser = :sipUser AND s.subToUser = :subToUser")
	int deleteBySipUserAndSubToUser(@Param("sipUser") String sipUser, @Param("subToUser") String subToUser);
	
	// Derived existence check over the user pair without loading entities.
	boolean existsBySipUserAndSubToUser(String sipUser, String subToUser);
	
}
