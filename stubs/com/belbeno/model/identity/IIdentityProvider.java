package com.belbeno.model.identity;

/**
 * Stand-in for the maker's {@code IIdentityProvider}: provides an identifier.
 */
public interface IIdentityProvider<T> {

  T getID();
}
