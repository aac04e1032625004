/*
 * Sets up a separate database connection, called switch, from properties under
 * spring.datasource.switch, and wires both JPA and plain JDBC access to it. The bound properties
 * feed the DataSource. That DataSource feeds the entity manager factory, which scans four entity
 * packages, and the JdbcTemplate. The transaction manager wraps the entity manager factory, and
 * the repositories named in the annotation use that manager.
 */
package com.welrozo.config;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.orm.jpa.EntityManagerFactoryBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Only repositories in these four packages use the switch entity manager and transaction manager.
 * A repository placed elsewhere is not bound to this datasource.
 */
@Configuration
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = {
        "com.welrozo.db.telephony.pbx.repository",
        "com.welrozo.db.telephony.main.repository",
        "com.welrozo.db.telephony.uc.repository",
        "com.welrozo.db.users.repository"
}, entityManagerFactoryRef = "switchEntityManagerFactory", transactionManagerRef = "switchTransactionManager")
public class SwitchDataSourceConfiguration {

    // Binds url, username, password and driver settings from spring.datasource.switch, keeping
    // them apart from the default spring.datasource properties.
    @Bean
    @ConfigurationProperties("spring.datasource.switch")
    public DataSourceProperties switchDataSourceProperties() {
        return new DataSourceProperties();
    }

    @Bean
    public DataSource switchDataSource(@Qualifier("switchDataSourceProperties") DataSourceProperties switchDataSourceProperties) {
        // The call is intercepted by the configuration proxy and returns the singleton properties
        // bean, from which Spring Boot's builder creates the DataSource.
        return switchDataSourceProperties().initializeDataSourceBuilder().build();
    }

    @Bean(name = "switchEntityManagerFactory")
    public LocalContainerEntityManagerFactoryBean switchEntityManagerFactory(@Qualifier("switchDataSource") DataSource switchDataSource, EntityManagerFactoryBuilder builder) {
        // The four entity packages pair with the four repository packages. A repository here whose
        // entity lies outside them fails at startup as not a managed type.
        return builder.dataSource(switchDataSource).packages(
                "com.welrozo.db.telephony.main.entity",
                "com.welrozo.db.telephony.pbx.entity",
                "com.welrozo.db.telephony.uc.entity",
                "com.welrozo.db.users.entity"
        ).build();
    }

    @Bean
    public PlatformTransactionManager switchTransactionManager(@Qualifier("switchEntityManagerFactory") LocalContainerEntityManagerFactoryBean entityManagerFactory) {
        // getObject returns the built EntityManagerFactory; it is ready because Spring initialises
        // the injected factory bean before this method runs.
        return new JpaTransactionManager(entityManagerFactory.getObject());
    }

    @Bean(name = "switchJdbcTemplate")
    public JdbcTemplate switchJdbcTemplate(@Qualifier("switchDataSource") DataSource switchDataSource) {
        // Uses the same DataSource, so SQL run through this template reaches the same database as
        // the switch repositories.
        return new JdbcTemplate(switchDataSource);
    }
}
