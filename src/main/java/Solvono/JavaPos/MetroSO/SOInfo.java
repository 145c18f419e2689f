/*
 * Version constants for the scanner and scale services; 1000000 + 7000 + 1 gives 1007001 for each
 * version. Also defines a shared service description string.
 */
package Solvono.JavaPos.MetroSO;

public interface SOInfo
{
   public static final int Scanner_Major = 1000000;
   public static final int Scanner_Minor = 7000;
   public static final int Scanner_Build = 1;
   public static final int Scanner_Version = Scanner_Major + Scanner_Minor + Scanner_Build;
   public static final int Scale_Major = 1000000;
   public static final int Scale_Minor = 7000;
   public static final int Scale_Build = 1;
   public static final int Scale_Version = Scale_Major + Scale_Minor + Scale_Build;
   public static final String Service_Description = "Northwind JPOS Service Object, \u00a92003 Northwind Devices";
}
