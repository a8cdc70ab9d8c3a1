package com.cognizant.cimesg.accessjl.core;

import java.util.Properties;

import javax.naming.directory.SearchControls;

/**
 * Container for LDAP environment configuration (to be used as a helper class).
 */

class LdapEnvironment {

    String ldapProviderUrl = "";
    static final String DEFAULT_SUN_LDAP_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";
    String initialContextFactory = DEFAULT_SUN_LDAP_CONTEXT_FACTORY;
    String searchBase = "";
    String searchFilter = "(CN=)";
    /**
     * This reads a static constant declared further down. Static fields are set before any
     * instance exists, so this is OBJECT_SCOPE.
     */
    int searchScope = DEFAULT_SEARCH_SCOPE;
    String securityPrincipalPrefix = "";
    /**
     * This is the JNDI environment handed to InitialDirContext. Callers add security entries to it
     * before each bind.
     */
    Properties environment = new Properties();
    static final int DEFAULT_SEARCH_SCOPE = SearchControls.OBJECT_SCOPE;

    /**
     * Sets the search scope.
     * @param searchScope The search scope.
     */
    final void setSearchScope(int searchScope) {
        // Only the three SearchControls scope constants are kept. Any other value, such as 5 or
        // -1, falls back to object scope.
        switch (searchScope) {
            case SearchControls.OBJECT_SCOPE:
            case SearchControls.ONELEVEL_SCOPE:
            case SearchControls.SUBTREE_SCOPE:
                this.searchScope = searchScope;
                break;
            default:
                this.searchScope = DEFAULT_SEARCH_SCOPE;
        }
    }

    /**
     * Creates a SearchControls object from the specified search scope.
     * @return The SearchControls object.
     */
    final SearchControls getSearchControls() {
        // A fresh object is built on each call, carrying only the scope.
        SearchControls sc = new SearchControls();
        sc.setSearchScope(searchScope);
        return sc;
    }

    @Override
    public String toString() {
        return "[Search base = " + searchBase + "], " +
                "[Search scope = " + searchScope + "], " +
                "[Environment properties = " + environment.toString() + "]" +
                "[Security principal prefix = " + securityPrincipalPrefix;
    }
}
