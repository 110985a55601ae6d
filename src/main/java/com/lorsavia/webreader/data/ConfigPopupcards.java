package com.lorsavia.webreader.data;

import java.io.Serializable;

/**
 * Entity referred to by Documents only as a type.
 */
public class ConfigPopupcards implements Serializable
{
}
