/*
 * Holds a login pair as a Niagara component: an email string and a password kept as a BPassword
 * rather than a plain string. Both slots are editable, default to empty, and can be filled
 * together by the two-argument constructor.
 */
package com.obnenia.commander.gateway;

import javax.baja.security.BPassword;
import javax.baja.sys.BComponent;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BKmcCredentials extends BComponent {

	//region Properties

	public static final Property email = newProperty(0, "", null);
	public String getEmail() { return getString(email); }
	public void setEmail(String v) { setString(email, v, null); }

	public static final Property password = newProperty(0, BPassword.make(""), null);
	public BPassword getPassword() { return (BPassword)get(password); }
	public void setPassword(BPassword v) { set(password, v, null); }

	//endregion Properties

	//region Type

	@Override
	public Type getType() { return TYPE; }
	public static final Type TYPE = Sys.loadType(BKmcCredentials.class);

	//endregion Type

	//region Constructors

	public BKmcCredentials() {}

	/**
	 * Sets the email first and then the password, through the normal setters.
	 */
	public BKmcCredentials( String email, BPassword password)
	{
		setEmail(email);
		setPassword(password);
	}

	//endregion Constructors

}
