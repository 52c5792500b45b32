/*
 * Stands in for JBox2D 2.0's ContactListener (the physics itself is handed to dyn4j): called by
 * World.step. add once when two shapes begin to touch, persist while a contact point lasts,
 * remove when it ends; result is never called.
 */
package org.jbox2d.dynamics;

import org.jbox2d.dynamics.contacts.ContactPoint;
import org.jbox2d.dynamics.contacts.ContactResult;

public interface ContactListener
{
	void add(ContactPoint point);

	void persist(ContactPoint point);

	void remove(ContactPoint point);

	void result(ContactResult point);
}
