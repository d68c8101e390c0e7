/*
 * Adds a switch for whether a transformation may change text length.
 */
package it.DorbeNia.CustomSwitch;

public interface TransformationMethod2
  extends TransformationMethod
{
  void setLengthChangesAllowed(boolean allowLengthChanges);
}
