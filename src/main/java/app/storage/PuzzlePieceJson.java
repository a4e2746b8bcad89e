/*
 * Saves and restores piece state as a JSON array of {index, x, y, rotation, placed}, one object
 * per piece in list order. parsePieces creates no pieces. It matches each stored index against the
 * already built allPieces and writes the stored state into those objects. The same pieces
 * therefore end up both in allPieces and in the returned list.
 */
package app.storage;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import tek.games.net.jigsawpuzzle.puzzleEngine.PuzzlePiece;
import tek.games.net.jigsawpuzzle.ui.components.IndexCallback;

/**
 * JSON form of a list of pieces, used by the strip's and the board's saves. Only the state is
 * written; the images come back from the freshly cut pieces when parsed.
 */
public class PuzzlePieceJson {

    public static JSONArray serializePieces(ArrayList<PuzzlePiece> pieces) throws JSONException {
        JSONArray array = new JSONArray();
        for (PuzzlePiece piece : pieces) {
            JSONObject obj = new JSONObject();
            obj.put("index", piece.getPieceIndex());
            obj.put("x", piece.getPositionX());
            obj.put("y", piece.getPositionY());
            obj.put("rotation", piece.getRotation());
            obj.put("placed", piece.isPlaced());
            array.put(obj);
        }
        return array;
    }

    /**
     * Returns, in stored order, the pieces of allPieces named by the array, each given its
     * stored state. An index not in allPieces, or named twice, is skipped. progress, when set,
     * hears the grid index of every piece restored.
     */
    public static ArrayList<PuzzlePiece> parsePieces(Context context, JSONArray pieceList, ArrayList<PuzzlePiece> allPieces, IndexCallback progress) throws JSONException {
        ArrayList<PuzzlePiece> pieces = new ArrayList<>();
        for (int i = 0; i < pieceList.length(); i++) {
            JSONObject obj = pieceList.getJSONObject(i);
            // getInt and the reads below throw JSONException for a missing field. That ends the
            // parse after earlier pieces, and possibly part of this one, already took their stored
            // state.
            int index = obj.getInt("index");
            for (PuzzlePiece piece : allPieces) {
                // The contains check is what skips a repeated index, at the cost of scanning the
                // result list for every candidate.
                if (piece.getPieceIndex() == index && !pieces.contains(piece)) {
                    piece.setPositionX(obj.getInt("x"));
                    piece.setPositionY(obj.getInt("y"));
                    piece.setRotation(obj.getInt("rotation"));
                    piece.setPlaced(obj.getBoolean("placed"));
                    pieces.add(piece);
                    if (progress != null) {
                        progress.onIndexChanged(index);
                    }
                    break;
                }
            }
        }
        return pieces;
    }
}
