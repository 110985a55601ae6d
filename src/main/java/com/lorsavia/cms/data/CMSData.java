package com.lorsavia.cms.data;

import java.io.Serializable;

/**
 * Base of the records carried from the CMS.
 */
public class CMSData implements Serializable
{
    /**
     * Holds no state of its own.
     */
    public CMSData()
    {
    }
}
