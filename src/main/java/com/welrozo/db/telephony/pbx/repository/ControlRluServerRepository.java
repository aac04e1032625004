/*
 * Gives Spring Data access to ControlRluServer rows keyed by Integer; findAll narrows
 * CrudRepository's Iterable to a List.
 */
package com.welrozo.db.telephony.pbx.repository;

import com.welrozo.db.telephony.pbx.entity.ControlRluServer;

import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ControlRluServerRepository extends CrudRepository<ControlRluServer, Integer>{

    List<ControlRluServer> findAll();

    /**
     * Returns an empty Optional when no row has this code; Spring Data throws if more than one row
     * matches.
     */
    Optional<ControlRluServer> findByRluCode(String rluCode);
}
