package com.norratia.katakancintabmbp;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/*
 * This asynchronous task reads the metadata of an audio asset
 * and delivers it to the listener.
 */
public final class AssetLoadTask extends AsyncTask<AssetFileDescriptor, Void, TrackMetadata> implements PendingTask {

  /* The interface with which the callback will be delivered. */
  private TrackInfoListener listener;

  /* The only constructor needs the listener passed in as a parameter. */
  public AssetLoadTask(TrackInfoListener listener) {
    this.listener = listener;
  }


  /* Only the first descriptor is read. */
  @Override
  protected final TrackMetadata doInBackground(AssetFileDescriptor... assets) {
    return AssetLoadTask.loadMetadata(assets);
  }


  /*
   * Opens a MediaMetadataRetriever for the first descriptor and
   * copies its metadata into a new TrackMetadata.
   * Returns empty metadata if there is no descriptor or reading fails.
   */
  private static TrackMetadata loadMetadata(AssetFileDescriptor... files) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    // A null first descriptor skips reading and returns empty metadata.
    if (files[0] != null) {
      try {
        AssetFileDescriptor descriptor = files[0];
        // The offset and length limit reading to this asset's slice of the file descriptor.
        retriever.setDataSource(descriptor.getFileDescriptor(),
            descriptor.getStartOffset(), descriptor.getLength());
        return readTags(retriever);
      } catch (IllegalArgumentException exception) {
        // A failed read is logged and falls through to the empty metadata below.
        exception.printStackTrace();
      } catch (RuntimeException exception) {
        exception.printStackTrace();
      } finally {
        // This runs on every path, including after a successful build, because the return value is
        // computed before the finally block runs.
        try {
          retriever.release();
        } catch (IOException exception) {
          exception.printStackTrace();
        }
      }
    }
    return TrackMetadata.empty();
  }


  /* The retriever's tags, with the album artist when there is no artist. */
  static TrackMetadata readTags(MediaMetadataRetriever retriever) {
    return new TrackMetadataBuilder()
        .title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
        .artist((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? retriever
            .extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
            : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)))
        .album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
        .year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
        .duration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
        .genre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
        .build();
  }


  /*
   * Removes the reference to the callback instance
   * that will no longer be required.
   */
  @Override
  protected final void onCancelled() {
    // Dropping the listener means the cancelled task no longer refers to it.
    listener = null;
  }

  /*
   * Delivers the metadata to the listener unless the task was cancelled.
   */
  @Override
  protected final void onPostExecute(TrackMetadata metadata) {
    // A cancelled task never reaches the listener, even if loading had finished.
    if (!this.isCancelled() && listener != null) {
      listener.onResult(metadata);
    }
  }

}
