package com.cognizant.cimesg.accessjl.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * This class is used to authenticate and connect with the LDAP server and returns users info  
 */
public class LdapAuthentication {

    // The type that holds and parses the configuration file.
    private LdapConfiguration ldapConfig;

    /**
     * Creates a new LdapAuthentication instance with the specified configuration 
     * properties.
     * @param config The Properties loaded from the configuration file.
     * @throws java.lang.IllegalArgumentException If any of the parsed configuration key/value
     * pairs contain errors or typos.
     */
    public LdapAuthentication(Properties config) throws IllegalArgumentException {
        // The configuration is parsed once here, and every later call writes its own principal and
        // password into that same shared environment.
        ldapConfig = new LdapConfiguration(config);
    }

    /**
     * Connects to LDAP to authenticate the specified user ID and password using the 
     * security credentials that accompany the application. Returns a result to 
     * indicate if the user has been authenticated.
     * @param userID The user ID for the employee to be authenticated.
     * @param password The password for the User Id specified.
     * @return A boolean to indicate if the employee has been authenticated.
     * @throws javax.naming.NamingException If an error occurs during the authentication attempt.
     */
    public boolean authenticate(String userID, String password) throws NamingException {
        // An empty password would result in an anonymous bind, which must not count as a login.
        if (password == null || password.isEmpty()) {
            return false;
        }

        // The bind uses whatever principal and credentials are in the shared environment when
        // InitialDirContext is built, so all three entries are set on every call.
        ldapConfig.ldapEnvironment.environment.put(Context.SECURITY_AUTHENTICATION, "simple");
        // The principal is the configured prefix followed by the user ID. For example, prefix
        // "CORP\" and user "jdoe" gives "CORP\jdoe". With the default empty prefix, the bare ID is
        // sent.
        ldapConfig.ldapEnvironment.environment.put(Context.SECURITY_PRINCIPAL, ldapConfig.ldapEnvironment.securityPrincipalPrefix + userID);
        ldapConfig.ldapEnvironment.environment.put(Context.SECURITY_CREDENTIALS, password);
        DirContext dc = null;
        try {
            // Building the context performs the bind. Rejected credentials surface here as
            // AuthenticationException.
            dc = new InitialDirContext(ldapConfig.ldapEnvironment.environment);
        } catch (AuthenticationException ex) {
            // A rejected user ID or password is a normal false result, not an error.
            return false;
        } catch(NamingException ex) {
            // Other naming failures, such as an unreachable server, reach the caller instead of
            // reading as a failed login.
            throw ex;
        } finally {
            // The password is blanked on every path so it does not stay in the shared environment,
            // which toString prints.
            ldapConfig.ldapEnvironment.environment.put(Context.SECURITY_CREDENTIALS, "");
        }

        // If the effort gets this far, the authentication has succeeded.
        // Now unbind the user.
        ldapConfig.ldapEnvironment.environment.put(Context.SECURITY_CREDENTIALS, "");
        // dc is non-null here, because the constructor either returned a context or threw.
        dc.close();
        return true;
    }
 /**
     * Connects to LDAP to authenticate the specified user ID and password using the
     * security credentials that accompany the application.Returns users info 
     * @param userID The user ID for the employee to be authenticated.
     * @param password The password for the User Id specified.
     * @return A map with the user's attributes, or null if the lookup failed.
     * @throws NamingException If an error occurs during the authentication attempt.
     */           
    public Map getLdapUserInfo(String userID, String password) throws NamingException {
        // Absent attributes are stored as empty strings, while an absent photo is stored as null.
        String title ="";
        String distinguishedName = "";
        String mail = "";
        String telephoneNumber = "";
        String givenName = "";
        String sn = "";
        Map<String, Object> ldapUserInfo = new HashMap<String, Object>();
        DirContext dc = null;
        NamingEnumeration<SearchResult> results = null;
        // An empty password would result in an anonymous bind, which must not count as a login.
        if (password == null || password.isEmpty()) {
            return null;
        }
        ldapConfig.ldapEnvironment.environment.put(Context.SECURITY_AUTHENTICATION, "simple");
        ldapConfig.ldapEnvironment.environment.put(Context.SECURITY_PRINCIPAL, ldapConfig.ldapEnvironment.securityPrincipalPrefix + userID);
        ldapConfig.ldapEnvironment.environment.put(Context.SECURITY_CREDENTIALS, password);

        try {
            // This binds as the user, so the search runs with that user's directory rights.
            dc = new InitialDirContext(ldapConfig.ldapEnvironment.environment);

            // Get user attributes
            SearchControls cons = new SearchControls();
            cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Passing null asks the server for all of the entry's attributes.
            cons.setReturningAttributes(null);
            
            // The user ID is passed as a filter argument so that it gets escaped
            results = dc.search("DC=cts,DC=com", "sAMAccountName={0}", new Object[] {userID}, cons);
            // A bind can succeed for an ID that the search does not match, such as a full DN.
            if (!results.hasMore()) {
                return null;
            }
            // Only the first matching entry is read.
            Attributes attrs = results.next().getAttributes();

            // AD provides the user profile photo as the byte array
            byte [] photo = null;

            if ((attrs.get("thumbnailPhoto") != null)){
                photo = (byte[])attrs.get("thumbnailPhoto").get();
            }else{
                photo =  null;
            }
            // Attribute.get() yields one value, so a multi-valued attribute contributes only that
            // value.
            if ((attrs.get("title") != null)) {
                title = (String)attrs.get("title").get();                
            }
            if ((attrs.get("distinguishedName") != null)) {
                distinguishedName = (String)attrs.get("distinguishedName").get();                
            }
            if ((attrs.get("mail") != null)) {
                mail = (String)attrs.get("mail").get();                
            }
            if ((attrs.get("telephonenumber") != null)) {
                telephoneNumber = (String)attrs.get("telephonenumber").get();               
            }
            if ((attrs.get("givenname") != null)) {
                givenName = (String)attrs.get("givenname").get();                
            }
            if ((attrs.get("sn") != null)) {
                sn = (String)attrs.get("sn").get();                
            }
          
            dc.close();
            //Store the values returned from LDAP into HashMap
            ldapUserInfo.put ("profilePhoto",photo );
            ldapUserInfo.put  ("title",title );
            ldapUserInfo.put  ("distinguishedName",distinguishedName );
            ldapUserInfo.put  ("mail",mail );
            ldapUserInfo.put  ("telephonenumber",telephoneNumber );
            ldapUserInfo.put  ("givenname",givenName );
            ldapUserInfo.put  ("sn",sn );

        } catch (AuthenticationException ex) {
            // Every naming failure, rejected credentials included, returns null rather than
            // throwing.
            ex.printStackTrace();
            return null;
        } catch(NamingException ex) {
            ex.printStackTrace();
            return null;       
        } finally {
            // The password is blanked whether the lookup succeeded or failed.
            ldapConfig.ldapEnvironment.environment.put(Context.SECURITY_CREDENTIALS, "");
            // The connection stays open until both the results and the context are closed.
            if (results != null) {
                results.close();
            }
            if (dc != null) {
                dc.close();
            }
        }

        return ldapUserInfo;
    }

    /**
     * Returns a description of the LDAP configuration.
     */
    @Override
    public String toString() {
        // The output includes the environment properties and the last principal used. The
        // credentials are blank after each call.
        return ldapConfig.toString();
    }
}
