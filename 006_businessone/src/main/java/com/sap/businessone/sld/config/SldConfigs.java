/*
 * Loads /META-INF/validate.properties from the classpath once, into one shared instance, and turns
 * each validateValue.* entry into a lookup of allowed option sets for each resource type. The
 * constructor loads and parses the file, and getValidValues only reads the resulting map.
 */
package com.sap.businessone.sld.config;

import com.sap.businessone.sld.utils.LogUtils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SldConfigs
{
	private static final Logger	logger	     = LoggerFactory.getLogger( SldConfigs.class );
	private static final String	VALIDATE_PREFIX	= "validateValue.";

	private Properties	    sldProperties;
	/**
	 * Declared after logger so that the logger is already set if the constructor's catch block
	 * runs during class initialization.
	 */
	private static SldConfigs configs	  = new SldConfigs();

	private Map< String, Map< String, Set< String > > >	validateValuesMap;

	private SldConfigs()
	{
		super();

		sldProperties = new Properties();
		validateValuesMap = new HashMap< String, Map< String, Set< String >>>();
		try
		{
			sldProperties.load( SldConfigs.class
					.getResourceAsStream( "/META-INF/validate.properties" ) );
			initValidateValue();
		}
		catch( Exception e )
		{
			// Any failure while loading or parsing lands here, and the instance keeps whatever
			// types were parsed before the failure.
			logger.warn( LogUtils.getCurMethod() + "Load config stream::", e );
		}
	}

	public static SldConfigs getInstance()
	{
		return configs;
	}

	/**
	 * Keys without the prefix are skipped. Example: validateValue.Machine=os,Win|Linux&arch,x64
	 * gives Machine → {os → {Win, Linux}, arch → {x64}}. Text after a second comma is ignored, and
	 * a repeated name keeps its last set.
	 */
	public void initValidateValue()
	{
		Enumeration< String > ee = ( Enumeration< String > ) sldProperties
				.propertyNames();
		String[] validateValues = null;
		String value = null;
		while( ee.hasMoreElements() )
		{
			String key = ee.nextElement();
			if( StringUtils.startsWith( key, VALIDATE_PREFIX ) )
			{
				value = sldProperties.getProperty( key );
				validateValues = value.split( "&" );
				String[] options = null;
				String[] vv = null;
				Map< String, Set< String >> validateValueMap = new HashMap< String, Set< String >>();
				for( String validateValue : validateValues )
				{
					vv = validateValue.split( "," );
					options = vv[ 1 ].split( "\\|" );
					Set< String > set = new HashSet< String >();
					for( String option : options )
					{
						set.add( option );
					}
					validateValueMap.put( vv[ 0 ], set );
				}
				validateValuesMap
						.put( key.substring( VALIDATE_PREFIX.length() ),
								validateValueMap );
			}
		}
	}

	/**
	 * Returns null for a blank type or for a type with no parsed entry.
	 */
	public Map< String, Set< String >> getValidValues( String resourceType )
	{
		if( StringUtils.isBlank( resourceType ) )
		{
			return null;
		}
		return validateValuesMap
				.get( resourceType );
	}
}
