/*
 * Repository for V2_Subscription rows with Long keys, adding one bulk JPQL delete that clears the
 * whole table.
 */
package com.welrozo.db.telephony.pbx.repository;

import com.welrozo.condition.EnableSUBSCRIBER_SERVER;
import com.welrozo.db.telephony.pbx.entity.V2_Subscription;

import org.springframework.context.annotation.Conditional;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Conditional(EnableSUBSCRIBER_SERVER.class)
public interface V2_SubscriptionRepository extends JpaRepository<V2_Subscription, Long> {

    @Transactional
    @Modifying
    @Query("DELETE FROM V2_Subscription")
    void deleteAllSubscriptionsDirect();
}
