package com.lanmerix.jonymp3.maybika;

/**
 * {@link Runnable} which shows the info of an {@link AudioItem} to the user,
 * without any further track-info.
 */
final class ShowTrackRunnable implements Runnable {
  /**
   * the {@link Audio519660} to use
   */
  final Audio519660 audio;
  
  /**
   * the {@link AudioItem} to use
   */
  final AudioItem item;

  /**
   * C'tor storing the given args in fields
   * @param audio the {@link Audio519660} to store
   * @param item the {@link AudioItem} to store
   */
  ShowTrackRunnable(Audio519660 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void run() {
    // This is the same path as the info callback, but with no metadata, so artist, album, genre
    // and comment are always empty.
    audio.removeDialog(3);
    
    Audio519660.clearTrackInfo(audio);
    Audio519660.cancelTrackInfo(audio);
    
    audio.infoTitle = item.title;
    audio.infoArtist = "";
    audio.infoAlbum = "";
    audio.infoGenre = "";
    audio.infoComment = "";
    audio.infoLocation = item.location;
    Audio519660.makeInfoText(audio);
    // The flag is set only after all info fields are written.
    audio.infoAvailable = true;
    audio.showDialog(2);
  }
}
