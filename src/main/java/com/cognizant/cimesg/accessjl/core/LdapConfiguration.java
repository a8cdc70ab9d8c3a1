/*
 * Builds the LDAP settings from loaded properties: it copies the optional search base, filter and
 * principal prefix, checks the search scope, and sets the context factory and provider URL in the
 * JNDI environment. The resulting ldapEnvironment is what the authentication code later adds its
 * bind credentials to.
 */
package com.cognizant.cimesg.accessjl.core;

import java.util.Properties;

import javax.naming.Context;

/**
 * Container class for the configuration of LDAP connectivity.
 */

class LdapConfiguration {

    LdapEnvironment ldapEnvironment = new LdapEnvironment();

    LdapConfiguration(Properties config) throws IllegalArgumentException {

        if (config.containsKey("searchBase")) {
            ldapEnvironment.searchBase = config.getProperty("searchBase");
        }

        if (config.containsKey("searchFilter")) {
            ldapEnvironment.searchFilter = config.getProperty("searchFilter");
        }

        // A missing searchScope key makes getProperty return null, and parseInt(null) throws
        // NumberFormatException, so absent and non-numeric values both fall back to the default
        // scope.
        try {
            ldapEnvironment.setSearchScope(Integer.parseInt(config.getProperty("searchScope")));
        } catch (NumberFormatException ex) {
            ldapEnvironment.setSearchScope(LdapEnvironment.DEFAULT_SEARCH_SCOPE);
        }

        if (config.containsKey("securityPrincipalPrefix")) {
            ldapEnvironment.securityPrincipalPrefix = config.getProperty("securityPrincipalPrefix");
        }

        ldapEnvironment.environment.put(Context.INITIAL_CONTEXT_FACTORY, ldapEnvironment.initialContextFactory);

        // The provider URL is the only required key; without it the constructor throws instead of
        // returning a configuration.
        if (config.containsKey("ldapProviderUrl")) {
            ldapEnvironment.environment.put(Context.PROVIDER_URL, config.getProperty("ldapProviderUrl"));
        } else {
            throw new IllegalArgumentException("The LDAP URL is missing.");
        }
    }

    @Override
    public String toString() {
        return "[LDAP Environment = " + ldapEnvironment.toString() + "]";
    }
}
