package com.solrator.toolkit.credentials;

/**
 *
 * Marker type passed to package-private constructors.
 *
**/
class
AccessConstructorTag
{
}
