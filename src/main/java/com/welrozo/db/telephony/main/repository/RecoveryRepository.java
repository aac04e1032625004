/*
 * Spring Data JPA repository for Recovery rows with Integer ids, looked up and deleted by their
 * uuid column. Spring only registers it when every listed condition matches.
 */
package com.welrozo.db.telephony.main.repository;

import com.welrozo.condition.EnableFEATUREIMS_SERVER;
import com.welrozo.condition.EnableHASync;
import com.welrozo.condition.EnableRedisPubSub;
import com.welrozo.db.telephony.main.entity.Recovery;

import java.util.Optional;

import org.springframework.context.annotation.Conditional;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Conditional(value = { EnableRedisPubSub.class, EnableHASync.class, EnableFEATUREIMS_SERVER.class })
@Repository
public interface RecoveryRepository extends JpaRepository<Recovery, Integer> {

	// A derived query that returns an empty Optional when no row has this uuid.
	Optional<Recovery> findByUuid(String uuid);

	// A bulk JPQL delete that returns the number of rows removed, 0 for an unknown uuid. It skips
	// the entity lifecycle, and because clearAutomatically is off, Recovery instances already
	// loaded stay in the persistence context.
	@Transactional
	@Modifying
	@Query("DELETE FROM Recovery r WHERE r.uuid = :uuid")
	int deleteByUuid(@Param("uuid") String uuid);
}
