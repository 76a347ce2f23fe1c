/*
 * Declares one check answering whether a login name and password are accepted.
 */
package org.soldatec.config.sysmanager.validator;

public interface IUserValidator
{
    boolean validate(String loginname,String password);
}
