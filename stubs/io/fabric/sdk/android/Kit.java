// Stand-in for the Fabric SDK, which no registry serves: a kit is one feature module handed to Fabric.with.
package io.fabric.sdk.android;

public abstract class Kit {
}
