package com.zentezo.helppoor.entity;

import com.zentezo.helppoor.common.parse.CommonParseResult;

/**
 * Reply to a household sign-in (visit). result 1 means signed in; otherwise msg may carry the
 * server's reason.
 */
public class GoSignEntity extends CommonParseResult {
}
