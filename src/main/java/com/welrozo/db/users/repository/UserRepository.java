/*
 * Spring Data repository for User rows keyed by Integer, finding one user by id, IP address,
 * keyValue or username, deleting by id, and listing all rows or a filtered page.
 */
package com.welrozo.db.users.repository;

import com.welrozo.db.users.entity.User;

import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.repository.CrudRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserRepository extends CrudRepository<User, Integer> {

    Optional<User> findById(int id);

    Optional<User> findByIpAddress(String ipAddress);

    /**
     * Each Optional finder is empty when nothing matches; Spring Data throws if more than one row
     * matches.
     */
    Optional<User> findByKeyValue(String keyValue);

    Optional<User> findByUsername(String username);

    void deleteById(int id);

    List<User> findAll();

    Page<User> findAll(Specification spec, Pageable pageable);
}
