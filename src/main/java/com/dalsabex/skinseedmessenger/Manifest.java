package com.dalsabex.skinseedmessenger;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {

  public static final class permission {

    /**
     * Generated from the manifest; rename the permission there, not here.
     */
    public static final String C2D_MESSAGE = "com.dalsabex.skinseedmessenger.permission.C2D_MESSAGE";
  }
}
