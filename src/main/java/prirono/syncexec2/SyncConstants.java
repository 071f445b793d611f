/*
 * Final class with no members, so it holds no constants or state.
 */
package prirono.syncexec2;

public final class SyncConstants {
}
