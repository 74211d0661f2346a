/*
 * Gives domain classes a reflective copy. copy() creates a new instance through the no-argument
 * constructor. copy(other) then assigns every field declared by the runtime class. Reference
 * fields end up shared between source and copy rather than duplicated. Fields declared in
 * superclasses are not visited.
 */
package com.b2.livewants.domain;

import java.lang.reflect.Field;

abstract class BaseDomainObject<T> {

	public BaseDomainObject() {
	}

	public T copy() {
		try {
			// Any failure, such as a class without an accessible no-argument constructor, is
			// rethrown as RuntimeException.
			T newInstance = (T) getClass().newInstance();
			return copy(newInstance);
		} catch (Exception e) {
			throw new RuntimeException("Developer error", e);
		}
	}

	public T copy(T other) {
		for (Field f : getClass().getDeclaredFields()) {
			try {
				f.setAccessible(true);
				f.set(other, f.get(this));
			} catch (Exception e) {
				throw new RuntimeException("Developer error", e);
			}
		}
		return other;
	}
}
