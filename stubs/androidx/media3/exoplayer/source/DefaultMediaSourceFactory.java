/* Small stand-in for the Media3 ExoPlayer library (androidx.media3.exoplayer.source), kept under stubs/
 * and written for this project. Only what the project calls; nothing is decoded. */
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DataSource;

/** Makes media sources that read their data through the given data source factory. */
public final class DefaultMediaSourceFactory {
    private final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        if (dataSourceFactory == null) throw new NullPointerException("dataSourceFactory");
        this.dataSourceFactory = dataSourceFactory;
    }

    public DataSource.Factory getDataSourceFactory() { return dataSourceFactory; }
}
