/*
 * Declares an empty public class with no members.
 */
package com.pelnevex.persistence;

public class StreamUtil
{
}
