/*
 * Creates a scale service for a JavaPOS entry by loading the class named in its "serviceClass"
 * property and calling that class's public no-argument constructor through reflection. The new
 * object is cast to MetroScale and given the entry before it is returned. Any failure in loading,
 * construction or the cast becomes a JPOS_E_NOSERVICE exception.
 */
package Solvono.JavaPos.MetroSO;

import java.lang.reflect.Constructor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class MetroScaleServiceFactory implements JposServiceInstanceFactory
{

    public JposServiceInstance createInstance(String logicalName,
                                              JposEntry jposEntry)
        throws JposException
    {
        // Checked outside the try so that a missing property gets its own message.
        if (!jposEntry.hasPropertyWithName("serviceClass"))
            throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                    "The JposEntry does not contain the 'serviceClass' property");

        JposServiceInstance serviceInstance = null;
        try
        {
            String serviceClassName = (String)jposEntry.getPropertyValue("serviceClass");
            Class serviceClass = Class.forName(serviceClassName);
            Class[] params = new Class[0];
            Constructor ctor = serviceClass.getConstructor(params);
            serviceInstance = (JposServiceInstance)ctor.newInstance(params);
            // A class that is not a MetroScale throws ClassCastException here, which the catch
            // below turns into JPOS_E_NOSERVICE.
            MetroScale deviceService = (MetroScale)serviceInstance;
            deviceService.setJposEntry(jposEntry);
            return serviceInstance;

        }
        catch (Exception e)
        {
            throw new JposException(JposConst.JPOS_E_NOSERVICE,
                                    "Could not create the service instance", e);
        }
    }
}
