package com.vm.or;

import com.vm.mind.MIList;
import com.vm.mind.MIStream;
import com.vm.mind.MIThing;
import com.vm.mind.MIWorld;

/** ORObject is an object in the OR Net.
*/
public interface ORObject
{
	/** returns the type of the Smallitem with this key
	*/
	int					getType(String key);

	/** returns the value of the Smallitem with this key
	*/
	String				getString(String key);

	/** returns the value of the Smallitem with this key
	*/
	MIThing				getThing(String key);

	/** returns the value of the Smallitem with this key
	*/
	MIList				getList(String key);

	/** sets the value of a Smallitem
	*/
	boolean				setString(String key, String value);

	/** sets the value of a Smallitem
	*/
	boolean				setThing(String key, MIThing value);

	/** loads thing from a stream.
	*/
	boolean				load(MIWorld world, MIStream stream);

	/** Returns the number of things in this object.
	*/
	int					getCount();

	/** returns the name of the nth thing in Smallthings.
	*/
	String				getName(int index);

	/**	returns the name of the object.
	*/
	String				getName();

	/**	returns the string that would cause this object to be located.
	*/
	String				getQuery();

	/**	returns a string form of this Thing.
	*/
	String				dump(String prefix, String separator, int indent, int pass);
}
