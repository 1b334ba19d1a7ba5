/*
 * Encodes written bytes as ASCII85 text. Each byte is folded into base-85 digit sums for its place
 * in a 4-byte group. A finished group becomes five characters, or 'z' when all four bytes are
 * zero, only once the next byte arrives. close() writes the last, possibly partial group and the
 * '~>' terminator, and every character passes through emit.
 */
package crl.android.pdfwriter;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

/**
 * Each 4-byte group is collected as base-85 partial sums. A full group is
 * written out when the next byte arrives, and the last group when the stream
 * is closed.
 */
public class ASCII85Encoder extends FilterOutputStream {
    public final int lineLength = -1;
    public int columnCount;

    /**
     * Bytes held in the current group, 1 to 4; the start value 4 sends the next byte down the
     * default branch, which flushes and starts a group.
     */
    public int groupPosition;
    /**
     * Digit sums for 85^4 down to 85^0; topSum of -1 means no group has started.
     */
    public int topSum;
    public int highSum;
    public int midHighSum;
    public int midLowSum;
    public int lowSum;

    public ASCII85Encoder(ByteArrayOutputStream out) {
        super(out);
        topSum = -1;
        groupPosition = 4;
    }

    @Override
    public final void write(int b) {
        b &= 0xff;

        switch (groupPosition) {
            default:
                // A full group is waiting: write it out before starting the next one.
                if (topSum >= 0) {
                    if( (topSum|highSum|midHighSum|midLowSum|lowSum) == 0 )
                        emit('z');
                    else {
                        // Carry upward; topSum needs no modulo since the largest group, 2^32-1,
                        // gives 82.
                        midLowSum  += lowSum  / 85;
                        midHighSum += midLowSum  / 85;
                        highSum    += midHighSum / 85;
                        topSum     += highSum    / 85;

                        emit( 33 +  topSum     );
                        emit( 33 +  highSum    % 85 );
                        emit( 33 +  midHighSum % 85 );
                        emit( 33 +  midLowSum  % 85 );
                        emit( 33 +  lowSum     % 85 );
                    }
                }

                topSum = 0;
                // 256^3 = 27·85^3 + 27·85^2 + 9·85 + 1, so a first byte adds 27, 27, 9 and 1;
                // later bytes use 256^2 = 9·85^2 + 6·85 + 1 and 256 = 3·85 + 1.
                highSum = 27 * b;
                midHighSum = highSum;
                midLowSum = 9 * b;
                lowSum = b;
                groupPosition = 1;
                return;

            case 1:
                groupPosition = 2;
                midHighSum += b * 9;
                midLowSum += b * 6;
                lowSum += b;
                return;

            case 2:
                groupPosition = 3;
                midLowSum += b * 3;
                lowSum += b;
                return;

            case 3:
                groupPosition = 4;
                lowSum += b;
                return;
        }
    }

    @Override
    public final void close() {
        try {
            // With no byte ever written, nothing is emitted, not even the terminator.
            if( topSum >= 0 ) {
                // Missing bytes count as zero and n bytes give n+1 digits: one byte 0xFF gives
                // topSum 81 and highSum%85 81, so "rr~>".
                midLowSum  += lowSum  / 85;
                midHighSum += midLowSum  / 85;
                highSum    += midHighSum / 85;
                topSum     += highSum    / 85;

                emit(33 + topSum);
                emit(33 + highSum % 85);

                if( groupPosition > 1 ) {
                    emit(33 + midHighSum % 85);

                    if( groupPosition > 2 ) {
                        emit( 33 +  midLowSum % 85 );

                        if( groupPosition > 3 )
                            emit( 33 +  lowSum % 85 );
                    }
                }

                emit('~');
                emit('>');
            }

            if (columnCount != 0)
                emit(0x0a);

            out.close();
        } catch (IOException e) {
            // The IOException is rethrown unchanged; sneakyThrow never returns.
            throw sneakyThrow(e);
        }
    }

    public final void emit(int b) {
        try {
            if( lineLength < 0 ) {
                out.write(b);
                return;
            }

            out.write(b);

            if( ++columnCount >= lineLength ) {
                out.write(0x0a);
                columnCount = 0;
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
