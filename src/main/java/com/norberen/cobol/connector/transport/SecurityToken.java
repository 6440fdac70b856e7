/*
 * Pairs a token string, such as a user id, with a numeric type, and turns that type into a
 * readable name through two static maps filled once at class initialisation. The constructor
 * stores only the type id and the token. getName looks the name up lazily from token2name and
 * caches it, while getTokenType consults name2tokenid only when the id is still -1. toString
 * combines all three values.
 */
package com.norberen.cobol.connector.transport;

import java.io.Serializable;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds SecurityTokens that can be used to help implement security on either the send or receive side.
 * Defines the SecurityToken type to/from which we translate the types sent across the wire.
 */
public final class SecurityToken implements Serializable {

    static ResourceBundle res = ResourceBundle.getBundle("com.norberen.cobol.connector.transport.Resources");           //To Support L10N
    //This is the name of the security token it is used to find if the object you are being allocated
    //is either a principal OR not.
    private String name = null;
    //The actual token (e.g. a userid)
    private String token = null;
    //mapping id (we can change this just in here if we have to)
    private int id = -1;
    //statics for the lookup tables
    private static ConcurrentHashMap<String, Integer> name2tokenid = new ConcurrentHashMap<String, Integer>();
    /**
     * Inverse of name2tokenid; addTokenNameMapping writes both maps together so each name and id
     * lead to each other.
     */
    private static ConcurrentHashMap<Integer, String> token2name = new ConcurrentHashMap<Integer, String>();
    //Types of tokens that we understand (well more than we need to actually)
    /**
     * Namespacing for Principals
     */
    public static final int BF_STOKEN_NT_USERNAME = 1000 ;
    public static final int BF_STOKEN_NT_DomainPrincipal = 1001 ;
    public static final int BF_STOKEN_NT_SidDomainPrincipal = 1002 ;
    public static final int BF_STOKEN_NT_SIDUserPrincipal = 1003 ;
    public static final int BF_STOKEN_NT_SidPrimaryGroupPrincipal = 1004 ;
    public static final int BF_STOKEN_NT_SidGroupPrincipal = 1005 ;
    /**
     * NT types occupy 1000 to 1005 and Unix types 2000 to 2003.
     */
    public static final int BF_STOKEN_UNIX_Principal = 2000 ;
    public static final int BF_STOKEN_UNIX_UnixNumericUserPrincipal = 2001 ;
    public static final int BF_STOKEN_UNIX_UnixNumericGroupPrincipalPrimary = 2002 ;
    public static final int BF_STOKEN_UNIX_UnixNumericGroupPrincipalSupplementary = 2003 ;

    //Mapping from the Tokens (name==>id && id==>texts)
    static {
        // Each call registers one name and id in both maps; a later call with the same name or id
        // would overwrite the earlier entry in the matching map.
        addTokenNameMapping ("NTUserName",BF_STOKEN_NT_USERNAME) ;
        addTokenNameMapping ("NTDomainPrincipal",BF_STOKEN_NT_DomainPrincipal) ;
        addTokenNameMapping ("NTSidDomainPrincipal",BF_STOKEN_NT_SidDomainPrincipal) ;
        addTokenNameMapping ("NTSidUserPrincipal",BF_STOKEN_NT_SIDUserPrincipal) ;
        addTokenNameMapping ("NTSidPrimaryGroupPrincipal",BF_STOKEN_NT_SidPrimaryGroupPrincipal) ;
        addTokenNameMapping ("NTSidGroupPrincipal",BF_STOKEN_NT_SidGroupPrincipal) ;
        addTokenNameMapping ("UnixPrincipal",BF_STOKEN_UNIX_Principal) ;
        addTokenNameMapping ("UnixNumericUserPrincipal",BF_STOKEN_UNIX_UnixNumericUserPrincipal) ;
        addTokenNameMapping ("UnixNumericGroupPrincipalPrimary",BF_STOKEN_UNIX_UnixNumericGroupPrincipalPrimary) ;
        addTokenNameMapping ("UnixNumericGroupPrincipalSupplementary",BF_STOKEN_UNIX_UnixNumericGroupPrincipalSupplementary) ;
    }

    /** Basic constructor given the type of token which we have and its id, we do the rest.
     * Generally used to pass a TOKEN to the server.
     * @param typeOfToken
     * @param token the comparison token against which a security token can be judges
     */
    public SecurityToken (int typeOfToken, String token) {
        // The name is not resolved here; it is looked up on the first getName call.
        this.token = token ;
        this.id = typeOfToken ;
    }

    /** If we can do a reverse lookup on the actual type of token we can
     * @return The type of Token as its text description
     */
    public final String getName () {
        // An id with no registered name leaves name null, so the lookup is repeated on every call
        // and toString shows null as the name.
        if (name == null) {
            // Boxing the id gives an Integer equal to the stored key, so id 2001 finds
            // UnixNumericUserPrincipal.
            name = token2name.get (new Integer(this.id)) ;
        }
        return name ;
    }

    /** Gets the token to be used in direct comparisons
     * @return the token
     */
    public final String getToken () {
        return token ;
    }

    /** Returns the type of Token being used as an id
     * @return The tokenType
     */
    public final int getTokenType () {
        // -1 is the unset marker; the constructor always assigns typeOfToken, so this branch runs
        // only when -1 itself was passed in.
        if (id == -1) {
            id = name2tokenid.get (name).intValue() ;
        }
        return id ;
    }

    /** Used to convert the Token to a String representation
     * @return The string version of the token
     */
    @Override
    public final String toString () {
        // For new SecurityToken(2001, "500") this yields UnixNumericUserPrincipal=500[2001].
        return getName() + "=" + getToken() + "[" + getTokenType () + "]" ;
    }

    /** Used to add Tokenname to its id mapping
     * @param name The tokens name
     * @param id The token id
     */
    private static void addTokenNameMapping (String name, int id) {
        // Ids are boxed as map keys; the two puts keep name2tokenid and token2name as mirror
        // images.
        name2tokenid.put (name, new Integer (id)) ;
        token2name.put (new Integer(id),name) ;
    }
}
