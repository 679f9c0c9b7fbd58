/*
 * Identifies a certificate by its issuer name and serial number, so that equal pairs find the same
 * map entry whichever certificate object they came from. The constructor copies both values from
 * an X509Certificate. The equals and hashCode methods compare and fold the two fields the same
 * way, treating null as its own value.
 */
package com.solrator.toolkit.credentials;

import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.Principal;

/**
 * A combination of issuer and serial number which is used as a map key.
 *
 */
class IssuerSerialKey
{
    private Principal issuer;
    private BigInteger serialNumber;
    
    IssuerSerialKey(X509Certificate cert)
    {
        issuer = cert.getIssuerDN();
        serialNumber = cert.getSerialNumber();
    }
    
    @Override
    public boolean equals(Object rhs)
    {              
    	if(rhs == null)
    		return false; 

    	if(this==rhs) {
    		return true;                                  
    	}
    	                                      
    	if( !(rhs instanceof IssuerSerialKey))
    	{
    	 return false;                                 
    	}                                                  

    	IssuerSerialKey other = (IssuerSerialKey)rhs;
    	
    	// Issuer matching rests on the Principal implementation's own equals. Serial numbers
    	// compare by numeric value, so two BigInteger objects holding 258 are equal.
    	return (this.issuer == null ? other.issuer == null :  this.issuer.equals(other.issuer)) && (this.serialNumber == null ? other.serialNumber == null :  this.serialNumber.equals(other.serialNumber));
    }                                                     
    
    @Override
    public int hashCode() {
    	// Uses the same folding as ContainerProviderKey: 7*31 + hash(issuer), then times 31 plus
    	// hash(serial). A null field adds 0.
    	int result = 7;
    	final int multiplier = 31;
    	
    	if(null != issuer)
    		result = result * multiplier + issuer.hashCode();
    	else
    		result = result * multiplier;

    	if(null != serialNumber)
    		result = result * multiplier + serialNumber.hashCode();
    	else
    		result = result * multiplier;

    	return result; 
    }                                                               
};
