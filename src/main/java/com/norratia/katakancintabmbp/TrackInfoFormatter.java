package com.norratia.katakancintabmbp;

/**
 * The owner of TrackInfoHolders, which hold one track's info as text.
 */
final class TrackInfoFormatter {
}
