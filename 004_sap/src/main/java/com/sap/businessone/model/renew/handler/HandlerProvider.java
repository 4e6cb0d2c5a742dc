/*
 * Declares how the deploy process obtains its handler list for a DeployProfile. HandlerDefinition
 * pairs a name with a handler class that is loaded and checked when the definition is constructed,
 * and a bad class raises ModelException.
 */
package com.sap.businessone.model.renew.handler;

import com.sap.businessone.model.renew.exception.ModelException;

import java.util.List;

/**
 * Define handlers to be used in deployment process, per {@link DeployProfile}.
 *
 */
public interface HandlerProvider
{
    /**
     * Retrieves all handlers to be used in deployment process
     */
    List<HandlerDefinition> getHandlerDefinitions(DeployProfile profile);
    
    /**
     * Holder of processor metadata
     *
     */
    public static class HandlerDefinition
    {
        private String name;
        
        private Class<?> clazz;
        
        /**
         * Uses the class name as the definition's name. Class.forName loads and initializes the
         * class, and a missing class or one that does not implement IHandler raises
         * ModelException.
         */
        public HandlerDefinition(String className)
        {
            this.name = className;
            
            try
            {
                this.clazz = Class.forName(className);

                if (!IHandler.class.isAssignableFrom(clazz))
                {
                    throw new ModelException("Processor %s must inherit from %s",className, IHandler.class.getName());
                }
            }
            catch (ClassNotFoundException e)
            {
                throw new ModelException(e, "Cannot load processor class %s", className);
            }
            catch (SecurityException e)
            {
                throw new ModelException(e, "Must provide default public constructor for processor class %s", className);
            }            
        }
        
        /**
         * Runs the same checks as the one-argument constructor, but takes a separate name.
         */
        public HandlerDefinition(String name, String className)
        {
            this.name = name;
            
            try
            {
                this.clazz = Class.forName(className);

                if (!IHandler.class.isAssignableFrom(clazz))
                {
                    throw new ModelException("Processor %s must inherit from %s",className, IHandler.class.getName());
                }
            }
            catch (ClassNotFoundException e)
            {
                throw new ModelException(e, "Cannot load processor class %s", className);
            }
        }

        public String getName()
        {
            return name;
        }

        /**
         * The unchecked cast holds because both constructors reject classes that are not
         * assignable to IHandler.
         */
        public Class<? extends IHandler> getHandlerClass()
        {
            return (Class<? extends IHandler>) clazz;
        }
        
        
    }
}
