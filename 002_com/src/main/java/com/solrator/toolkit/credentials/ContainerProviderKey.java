/*
 * Pairs a key container name with a provider name so that two objects naming the same container
 * under the same provider compare equal and hash alike when used as a map key. One constructor
 * reads both names from a CapiPrivateKey's CryptProvider and the other from a CryptKeyProvInfo, so
 * keys built from either source can meet in the same map. The equals, hashCode and describe
 * methods all treat a null name as a value of its own.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.capi.CryptKeyProvInfo;
import com.solrator.toolkit.capi.CryptProvider;

/**
 * A combination of container name and provider name which is used as a map key.
 *
 */
class ContainerProviderKey
{
    private String containerName;
    private String providerName;
    
    ContainerProviderKey(CapiPrivateKey key)
    {
        CryptProvider prov = key.getCryptProvider();
		containerName = prov.getContainerName();            
        providerName = prov.getProviderInfo().getProviderName();
    }
    ContainerProviderKey(CryptKeyProvInfo containerProvider)
    {
        containerName = containerProvider.getContainerName();;
        providerName = containerProvider.getProviderName();;
    }

    @Override
    public boolean equals(Object rhs)
    {              
    	if(rhs == null)
    		return false; 

    	if(this==rhs) {
    		return true;                                  
    	}
    	                                      
    	if( !(rhs instanceof ContainerProviderKey))
    	{
    	 return false;                                 
    	}                                                  

    	ContainerProviderKey other = (ContainerProviderKey)rhs;
    	
    	// Both names must match, and the comparison is case-sensitive as String.equals is. Two
    	// nulls in the same field count as equal, while a null against a non-null does not.
    	return (this.containerName == null ? other.containerName == null :  this.containerName.equals(other.containerName)) && (this.providerName == null ? other.providerName == null :  this.providerName.equals(other.providerName));
    }                                                     
    
    @Override
    public int hashCode() {
    	int result = 7;
    	final int multiplier = 31;
    	
    	// The two names are folded in a fixed order as 7*31 + hash(container), then times 31 plus
    	// hash(provider). A null name adds 0, which keeps the result consistent with equals; for
    	// example, both names null give 7*31*31 = 6727.
    	if(null != containerName)
    		result = result * multiplier + containerName.hashCode();
    	else
    		result = result * multiplier;

    	if(null != providerName)
    		result = result * multiplier + providerName.hashCode();
    	else
    		result = result * multiplier;

    	return result; 
    }
                                
    String describe()
    {
    	// Quotes mark a present name, so an empty or literal "null" name is not confused with a
    	// missing one. For example, container c1 with no provider gives Container Name: 'c1',
    	// Provider Name: null.
    	return "Container Name: " + (containerName == null?"null":("'" +containerName + "'")) +
		  ", Provider Name: " + (providerName == null?"null":("'" +providerName + "'"));       
    }                                                 
};
