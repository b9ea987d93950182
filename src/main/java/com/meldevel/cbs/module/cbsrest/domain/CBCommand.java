package com.meldevel.cbs.module.cbsrest.domain;

/**
 * Names of the CBS commands.
 */
public class CBCommand {

    public static final String SUBMIT_MO = "submit_mo";
}
