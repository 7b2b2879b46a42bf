/* Small stand-in for the Media3 data source library (androidx.media3.datasource), kept under stubs/
 * and written for this project; a renderer or output device is not rebuilt. Data sources read
 * plainly through the platform (files, content, HTTP) so the app's code runs under Robolectric.
 * Only what the project calls. */
package androidx.media3.datasource;

/** Told about data transfers of a source it was added to; this stand-in reports none. */
public interface TransferListener {
}
