package com.cognizant.cimesg.accessjl.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.Map;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

import stubs.ActiveDirectoryStandIn;

/**
 * Runs each job of LdapAuthentication against the Active Directory stand-in on a free port.
 */
class LdapAuthenticationTest {

    private static InMemoryDirectoryServer server;

    /** Starts the stand-in on a free localhost port. */
    @BeforeAll
    static void startStandIn() throws Exception {
        server = ActiveDirectoryStandIn.start(0);
    }

    /** Stops the stand-in. */
    @AfterAll
    static void stopStandIn() {
        server.shutDown(true);
    }

    /** Builds a configuration for the provider URL, with any further key/value pairs. */
    private static Properties config(String url, String... pairs) {
        Properties config = new Properties();
        config.setProperty("ldapProviderUrl", url);
        for (int i = 0; i < pairs.length; i += 2) {
            config.setProperty(pairs[i], pairs[i + 1]);
        }
        return config;
    }

    /** Creates an LdapAuthentication pointed at the stand-in, with any further key/value pairs. */
    private static LdapAuthentication standIn(String... pairs) {
        return new LdapAuthentication(config("ldap://localhost:" + server.getListenPort(), pairs));
    }

    /** Waits up to five seconds for the stand-in to have no client connection open. */
    private static boolean standInConnectionsClose() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            if (Thread.getAllStackTraces().keySet().stream()
                    .noneMatch(t -> t.getName().startsWith("LDAPListener client connection"))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** Each key lands in the environment, and a missing provider URL is refused. */
    @Test
    void configurationReadsEachKey() {
        LdapEnvironment env = new LdapConfiguration(config("ldap://host:389", "searchBase", "DC=cts,DC=com",
                "searchFilter", "(CN=x)", "searchScope", "2", "securityPrincipalPrefix", "CTS\\")).ldapEnvironment;
        assertEquals("DC=cts,DC=com", env.searchBase);
        assertEquals("(CN=x)", env.searchFilter);
        assertEquals(2, env.getSearchControls().getSearchScope());
        assertEquals("CTS\\", env.securityPrincipalPrefix);
        assertEquals("ldap://host:389", env.environment.get(Context.PROVIDER_URL));
        assertEquals("com.sun.jndi.ldap.LdapCtxFactory", env.environment.get(Context.INITIAL_CONTEXT_FACTORY));
        assertThrows(IllegalArgumentException.class, () -> new LdapAuthentication(new Properties()));
    }

    /** Out-of-range, non-numeric and absent scopes fall back to object scope. */
    @Test
    void searchScopeKeepsOnlyTheThreeScopes() {
        for (String scope : new String[] {"0", "1", "2"}) {
            assertEquals(Integer.parseInt(scope),
                    new LdapConfiguration(config("ldap://host", "searchScope", scope)).ldapEnvironment.searchScope);
        }
        for (String scope : new String[] {"5", "-1", "sub"}) {
            assertEquals(SearchControls.OBJECT_SCOPE, new LdapConfiguration(config("ldap://host", "searchScope", scope)).ldapEnvironment.searchScope);
        }
        assertEquals(SearchControls.OBJECT_SCOPE, new LdapConfiguration(config("ldap://host")).ldapEnvironment.searchScope);
    }

    /** A right password logs in. */
    @Test
    void authenticateAcceptsTheRightPassword() throws NamingException {
        assertTrue(standIn().authenticate("jdoe", "Secret1!"));
    }

    /** The configured prefix goes before the user ID, and AD takes that form. */
    @Test
    void authenticatePutsThePrefixBeforeTheUserID() throws NamingException {
        LdapAuthentication ldap = standIn("securityPrincipalPrefix", "CTS\\");
        assertTrue(ldap.authenticate("jdoe", "Secret1!"));
        assertTrue(ldap.toString().contains("CTS\\jdoe"));
    }

    /** Wrong, unknown, empty and null credentials read as a failed login. */
    @Test
    void authenticateRefusesBadCredentials() throws NamingException {
        LdapAuthentication ldap = standIn();
        assertFalse(ldap.authenticate("jdoe", "wrong"));
        assertFalse(ldap.authenticate("nobody", "Secret1!"));
        assertFalse(ldap.authenticate("jdoe", ""));
        assertFalse(ldap.authenticate("jdoe", null));
    }

    /** A server that does not answer is an error, not a failed login. */
    @Test
    void authenticateThrowsWhenTheServerIsUnreachable() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        LdapAuthentication ldap = new LdapAuthentication(config("ldap://localhost:" + closedPort));
        assertThrows(NamingException.class, () -> ldap.authenticate("jdoe", "Secret1!"));
    }

    /** All seven keys carry the entry's values, the photo as bytes, and the connection is closed. */
    @Test
    void getLdapUserInfoReturnsTheUsersAttributes() throws Exception {
        Map info = standIn().getLdapUserInfo("jdoe", "Secret1!");
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, (byte[]) info.get("profilePhoto"));
        assertEquals("Engineer", info.get("title"));
        assertEquals("CN=John Doe,DC=cts,DC=com", info.get("distinguishedName"));
        assertEquals("jdoe@cts.com", info.get("mail"));
        assertEquals("+1 555 0100", info.get("telephonenumber"));
        assertEquals("John", info.get("givenname"));
        assertEquals("Doe", info.get("sn"));
        assertTrue(standInConnectionsClose());
    }

    /** Absent attributes give empty strings and a null photo. */
    @Test
    void getLdapUserInfoLeavesAbsentAttributesEmpty() throws NamingException {
        Map info = standIn().getLdapUserInfo("asmith", "Secret2!");
        assertNull(info.get("profilePhoto"));
        assertEquals("", info.get("title"));
        assertEquals("", info.get("mail"));
        assertEquals("Ann", info.get("givenname"));
    }

    /** A refused bind, an empty password and an ID that binds but matches no entry give null. */
    @Test
    void getLdapUserInfoGivesNullWhenTheLookupFails() throws Exception {
        LdapAuthentication ldap = standIn();
        assertNull(ldap.getLdapUserInfo("jdoe", "wrong"));
        assertNull(ldap.getLdapUserInfo("jdoe", ""));
        assertNull(ldap.getLdapUserInfo("jdoe", null));
        assertNull(ldap.getLdapUserInfo("CN=John Doe,DC=cts,DC=com", "Secret1!"));
        assertTrue(standInConnectionsClose());
    }

    /** The description shows the URL and prefix but not the password used. */
    @Test
    void toStringShowsTheConfigurationButNoPassword() throws NamingException {
        LdapAuthentication ldap = standIn("securityPrincipalPrefix", "CTS\\");
        ldap.authenticate("jdoe", "Secret1!");
        ldap.getLdapUserInfo("jdoe", "Secret1!");
        String description = ldap.toString();
        assertTrue(description.contains("ldap://localhost:" + server.getListenPort()));
        assertTrue(description.contains("Security principal prefix = CTS\\"));
        assertFalse(description.contains("Secret1!"));
    }
}
