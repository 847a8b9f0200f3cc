package com.lanvino.common.controller.contacts.ldap

import java.io.Serializable

/** An entry of the LDAP directory: its distinguished name, the name shown and its phone numbers. */
data class LdapContact(val dn: String, val displayName: String, val phoneNumbers: List<String>) : Serializable
