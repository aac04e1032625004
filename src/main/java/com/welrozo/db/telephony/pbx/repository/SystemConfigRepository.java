/*
 * Spring Data repository for SystemConfig rows keyed by Integer, narrowing findById and findAll to
 * typed results.
 */
package com.welrozo.db.telephony.pbx.repository;

import com.welrozo.condition.EnableIMSV2orFeatureIMS;
import com.welrozo.db.telephony.pbx.entity.SystemConfig;

import java.util.List;
import java.util.Optional;

import org.springframework.context.annotation.Conditional;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

/**
 * Spring registers this bean only when EnableIMSV2orFeatureIMS matches, so a required injection of
 * it fails at startup otherwise.
 */
@Conditional(EnableIMSV2orFeatureIMS.class)
@Repository
public interface SystemConfigRepository extends CrudRepository<SystemConfig, Integer>{
    Optional<SystemConfig> findById(Integer id);
    List<SystemConfig> findAll();
}
