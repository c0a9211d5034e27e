/*
 * The high score table, best first, kept in one record store: a count, then a name and a score
 * for each entry. Ranks are 1-based; a score equal to one in the table ranks below it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ScoreStore {
    private final String recordName;
    private final String[] names;
    private final int[] scores;
    private int count;

    public ScoreStore(String name, int capacity) {
        recordName = name;
        names = new String[capacity];
        scores = new int[capacity];
        byte[] data = Draw.loadRecord(name);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int stored = Math.min(in.readByte(), capacity);
            for (int i = 0; i < stored; i++) {
                names[i] = in.readUTF();
                scores[i] = in.readInt();
                count = i + 1;
            }
        } catch (IOException e) {
            // a damaged record keeps the entries read so far
        }
    }

    public int count() {
        return count;
    }

    /** The rank the score would take, or 0 when it does not place. */
    public int rankOf(int score) {
        for (int i = 0; i < count; i++) {
            if (score > scores[i]) {
                return i + 1;
            }
        }
        return count < scores.length ? count + 1 : 0;
    }

    public String nameAt(int rank) {
        return names[rank - 1];
    }

    public int scoreValue(int rank) {
        return scores[rank - 1];
    }

    public void insertScore(String name, int score) {
        int rank = rankOf(score);
        if (rank == 0) {
            return;
        }
        if (count < scores.length) {
            count++;
        }
        for (int i = count - 1; i >= rank; i--) {
            names[i] = names[i - 1];
            scores[i] = scores[i - 1];
        }
        names[rank - 1] = name;
        scores[rank - 1] = score;
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(count);
            for (int i = 0; i < count; i++) {
                out.writeUTF(names[i]);
                out.writeInt(scores[i]);
            }
            Draw.saveRecord(recordName, bytes.toByteArray());
        } catch (IOException e) {
            // nothing is written
        }
    }
}
