/*
 * Gives native code a zeroed buffer to write a wide, null-terminated string into, then reads it
 * back as a Java String.
 */
package de.melrobex.licencingclient.jnabridge;

import com.sun.jna.ptr.ByReference;

public final class WStringByReference extends ByReference
{
  public WStringByReference( int allocate )
  {
    // Reserves 4 bytes per character plus one terminator slot; for example, allocate 10 gives 44
    // bytes.
    super( 4 * ( allocate + 1 ) );
    // clear terminating zero-bytes
    getPointer().clear( 4 * ( allocate + 1 ) );
  }

  public WStringByReference()
  {
    this( 0 );
  }

  public String getValue()
  {
    return getPointer().getWideString( 0 );
  }
}
