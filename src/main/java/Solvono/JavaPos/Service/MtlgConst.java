/*
 * Fixed version numbers and the service and device description strings for the scanner service,
 * available as constants to any class that implements or references this interface.
 */
package Solvono.JavaPos.Service;

public interface MtlgConst
{
   public static final int     MAJOR_VERSION   = 1000000;
   public static final int     MINOR_VERSION   = 6000;
   public static final int     BUILD_VERSION   = 3;
   public static final String  SERVICE_DESC    = "Solvono Scanner JPOS Service Driver, (C) 2002-2003 Solvono Instruments";
   public static final String  PHYSICAL_DESC   = "Solvono Scanner";
   public static final String  PHYSICAL_NAME   = "Solvono Scanner";
}
