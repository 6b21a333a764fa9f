package com.lanmerix.jonymp3.maybika;

/**
 * {@link InfoCallback} for track-info, which shows the received info to the user.
 */
final class TrackInfoCallback implements InfoCallback {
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
  TrackInfoCallback(Audio519660 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public final void onInfoReceived(TrackMetadata result) {
    // removeDialog discards the managed dialog, so dialog 3 is rebuilt and not just re-shown.
    this.audio.removeDialog(3);
    
    Audio519660.clearTrackInfo(this.audio);
    
    this.audio.infoTitle = this.item.title;
    if (result != null) {
      this.audio.infoArtist = result.artist;
      this.audio.infoAlbum = result.album;
      this.audio.infoGenre = result.genre;
    } else {
      // A null result yields empty strings, not null, so no artist, album or genre from an earlier
      // track stays behind.
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoComment = "";
    this.audio.infoLocation = this.item.location;
    Audio519660.makeInfoText(this.audio);
    // The flag is set only after every info field has been written and before dialog 2 is shown.
    this.audio.infoAvailable = true;
    Audio519660.cancelTrackInfo(this.audio);
    
    this.audio.showDialog(2);
  }
}
