package de.melrobex.licencingclient.jnabridge;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Mirrors the native locale struct { const char *language; const char *country; }, handed to the
 * native library by value.
 */
public class LocaleInfo extends Structure
{
  public String language = "";
  public String country = "";

  public void setLanguage( String language )
  {
    this.language = language;
  }

  public void setCountry( String country )
  {
    this.country = country;
  }

  @Override
  protected List<String> getFieldOrder()
  {
    return Arrays.asList( "language", "country" );
  }

  public static class ByValue extends LocaleInfo implements Structure.ByValue
  {
  }
}
