/*
 * Creates the service object named by the entry's serviceClass property through its public
 * no-argument constructor, then passes the entry to it. An instance that is neither MtlgScan nor
 * MetroScan fails the second cast. Any failure, including a missing class or constructor, is
 * rethrown as JPOS_E_NOSERVICE with the cause attached.
 */
package Solvono.JavaPos.MetroSO;

import Solvono.JavaPos.Service.MtlgScan;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class MetroScannerServiceFactory implements JposServiceInstanceFactory
{
   public JposServiceInstance createInstance(String logicalName, JposEntry jposEntry)
      throws JposException
   {
      JposServiceInstance serviceInstance = null;
      if (!jposEntry.hasPropertyWithName("serviceClass"))
         throw new JposException(JposConst.JPOS_E_NOSERVICE, "The JposEntry does not contain the 'serviceClass' property");
      try
      {
         String serviceClassName = (String)jposEntry.getPropertyValue("serviceClass");
         Class serviceClass = Class.forName(serviceClassName);
         Class[] params = new Class[0];
         Constructor ctor = serviceClass.getConstructor(params);
         // The empty Class array is reused as the empty argument list.
         serviceInstance = (JposServiceInstance)ctor.newInstance((Object[])params);
         if (serviceInstance instanceof MtlgScan)
            ((MtlgScan)serviceInstance).setJposEntry(jposEntry);
         else
            ((MetroScan)serviceInstance).setJposEntry(jposEntry);
      }
      catch (Exception e)
      {
         throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could not create the service instance", e);
      }
      return serviceInstance;
   }
}
