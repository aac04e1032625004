/*
 * Spring Data repository for InboundGateway rows keyed by Integer, with findAll narrowed to return
 * a List.
 */
package com.welrozo.db.telephony.pbx.repository;

import com.welrozo.db.telephony.pbx.entity.InboundGateway;

import java.util.List;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface InboundGatewayRepository extends CrudRepository<InboundGateway , Integer> {
    List<InboundGateway> findAll();
}
