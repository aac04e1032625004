/*
 * Spring Data repository for Extension rows keyed by Integer, with every query derived from its
 * method name. Lookups by id or extension number can be narrowed by type and subtype. Lists come
 * whole, sorted or by type, and paging filters rows with a Specification.
 */
package com.welrozo.db.telephony.pbx.repository;

import com.welrozo.db.telephony.pbx.entity.Extension;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface ExtensionsRepository  extends CrudRepository<Extension , Integer> {

    Optional<Extension> findById(int id);

    Optional<Extension> findByExtension(String caller);

    List<Extension> findAll(Sort sort);

    List<Extension> findAll();

    void deleteByExtension(String extension);

    Page<Extension> findAll(Specification spec, Pageable pageable);

    /**
     * Arguments bind by position to extension, extensionType and extensionSubtype, whatever the
     * parameter names say; the Optional is empty unless one row matches all three.
     */
    Optional<Extension> findByExtensionAndExtensionTypeAndExtensionSubtype(String caller, String phone, String grp);

    Optional<Extension> findByIdAndExtensionTypeAndExtensionSubtype(Integer id, String phone, String grp);

    Optional<Extension> findByExtensionAndExtensionSubtype(String caller, String cugAccess);

    List<Extension> findByExtensionType(String grp);
}
