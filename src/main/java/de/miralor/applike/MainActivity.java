/*
 * Main activity; as a CompatActivity it reports itself as the current activity.
 */
package de.miralor.applike;

import unnamed.CompatActivity;

public class MainActivity extends CompatActivity {
}
