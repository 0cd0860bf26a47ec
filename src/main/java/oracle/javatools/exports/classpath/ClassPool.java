package oracle.javatools.exports.classpath;

import java.util.ArrayDeque;
import java.util.Deque;

import oracle.javatools.exports.name.TypeName;

/**
 * Pool of reusable class file buffers and method descriptor buffers.
 */
public class ClassPool {
    /** Class file buffer pool, indexed by the power of two of the buffer length. */
    private Deque<byte[]>[] classFileBufferPool = new Deque[Integer.SIZE];
    /** Total class file buffer takes, indexed by the power of two of the buffer length. */
    private int[] classFileBuffersAcquired = new int[Integer.SIZE];
    /** Total class file buffer gives, indexed by the power of two of the buffer length. */
    private int[] classFileBuffersReleased = new int[Integer.SIZE];

    /** Total class file buffer count. */
    private int classFileTotalBufferCount;
    /** Total class file buffer size. */
    private int classFileTotalBufferSize;

    /** Total class file buffer maximum requested size. */
    private int classFileMaxSize;
    /** Total class file buffer requested count. */
    private int classFileCount;
    /** Total class file buffer requested size. */
    private long classFileTotalSize;

    /** Method descriptor pool. */
    private Deque<TypeName[]> methodDescriptorBufferPool = new ArrayDeque<>(4);

    /**
     * Acquire buffer of at least the requested number of bytes.
     *
     * @param size requested number of bytes
     * @return byte array at least that length
     */
    byte[] acquireClassFileBuffer(int size) {
        // Rounds up to the next power of two: 1000 gives power 10 and 1024 bytes, 1024 stays at
        // power 10, and 1025 gives power 11 and 2048. Sizes from 1 (power 0) to 1 << 30 (power 30)
        // fit the 32-slot arrays.
        int power = Integer.SIZE - Integer.numberOfLeadingZeros(size - 1);
        Deque<byte[]> bufferQueue = classFileBufferPool[power];
        byte[] buffer;
        if (bufferQueue == null) {
            // The first request for a size class creates its queue, and that queue then counts as
            // known to releaseClassFileBuffer.
            classFileBufferPool[power] = new ArrayDeque<>(4);
            buffer = new byte[1 << power];
            classFileTotalBufferCount++;
            classFileTotalBufferSize += buffer.length;
        }
        else if (bufferQueue.isEmpty()) {
            buffer = new byte[1 << power];
            classFileTotalBufferCount++;
            classFileTotalBufferSize += buffer.length;
        }
        else
            buffer = bufferQueue.pop();
        classFileBuffersAcquired[power]++;
        if (size > classFileMaxSize)
            classFileMaxSize = size;
        // The total is a long so that many large requests do not overflow it.
        classFileTotalSize += size;
        classFileCount++;
        return buffer;
    }

    /**
     * Give back a released buffer.
     *
     * @param buffer buffer; null is ignored
     */
    void releaseClassFileBuffer(byte[] buffer) {
        if (buffer == null)
            return;
        // Pooled lengths are powers of two, so this gives back the acquire slot: 1024 maps to 1023
        // and then to power 10.
        int power = Integer.SIZE - Integer.numberOfLeadingZeros(buffer.length - 1);
        Deque<byte[]> bufferQueue = classFileBufferPool[power];
        // A slot with no queue was never handed out, so the buffer cannot have come from this
        // pool.
        if (bufferQueue == null)
            throw new IllegalStateException("null queue for released buffer");
        bufferQueue.push(buffer);
        classFileBuffersReleased[power]++;
    }

    /**
     * Return number of acquired class file buffers.
     *
     * @return number of acquired class file buffers
     */
    public int getClassFileCount() {
        return classFileCount;
    }

    /**
     * Return total number bytes in acquired class file buffers.
     *
     * @return total number bytes in acquired class file buffers
     */
    public long getClassFileTotalSize() {
        return classFileTotalSize;
    }

    /**
     * Return maximum number bytes in acquired class file buffers.
     *
     * @return maximum number bytes in acquired class file buffers
     */
    public int getClassFileMaxSize() {
        return classFileMaxSize;
    }

    /**
     * Return average number bytes in acquired class file buffers.
     *
     * @return average number bytes in acquired class file buffers
     */
    public long getClassFileAverageSize() {
        // Integer division, and 0 when nothing was requested.
        return classFileCount > 0 ? classFileTotalSize / classFileCount : 0;
    }

    /**
     * Acquire method descriptor buffer.
     *
     * @return a buffer of 256 type names
     */
    TypeName[] acquireMethodDescriptorBuffer() {
        return methodDescriptorBufferPool.isEmpty() ? new TypeName[256] : methodDescriptorBufferPool.pop();
    }

    /**
     * Release method descriptor buffer.
     *
     * @param buffer buffer
     */
    void releaseMethodDescriptorBuffer(TypeName[] buffer) {
        if (buffer == null)
            return;
        // Only 256-slot buffers are pooled, so every buffer handed out by acquire has the length
        // it promises.
        if (buffer.length != 256)
            throw new IllegalStateException("unexpected buffer length " + buffer.length);
        methodDescriptorBufferPool.push(buffer);
    }

    /**
     * Return a summary of the class pool state.
     * <p>
     * The summary describes:
     * <ul>
     *     <li>How many buffers were created and how many bytes they consume</li>
     *     <li>For each buffer size, how many buffers are in the pool</li>
     *     <li>For each buffer size, how many buffers were taken and how many were not given back</li>
     * </ul>
     * The summary may be written using {@link String#valueOf}.
     *
     * @return a summary of the class pool state
     */
    public Object summary() {
        return new Object() {
            private static final String SPACES = "                 ";
            @Override
            public String toString() {
                StringBuilder builder = new StringBuilder();
                builder.append("Created ").append(classFileTotalBufferCount);
                builder.append(" buffers consuming ").append(classFileTotalBufferSize).append(" bytes");
                // The width is the digit count of the largest buffer size, so a largest request of
                // 1000 gives 1024 and width 4. With no requests the shift count is 32, which Java
                // masks to 0, giving width 1.
                int sizeColumnWidth = String.valueOf(1 << (Integer.SIZE - Integer.numberOfLeadingZeros(classFileMaxSize - 1))).length();
                for (int i = 0; i < Integer.SIZE; i++) {
                    Deque<byte[]> queue = classFileBufferPool[i];
                    if (queue != null) {
                        builder.append('\n');
                        append(builder, (1 << i), sizeColumnWidth, null).append(": ");
                        append(builder, queue.size(), 2, " buffer");
                        append(builder, classFileBuffersAcquired[i], 7, " take");
                        // Buffers taken but never given back to this size class.
                        int lost = classFileBuffersAcquired[i] - classFileBuffersReleased[i];
                        if (lost > 0)
                            builder.append(" (").append(lost).append(" lost)");
                    }
                }
                return builder.toString();
            }
            StringBuilder append(StringBuilder builder, int n, int width, String stem) {
                String image = String.valueOf(n);
                // Pads on the left to width, capped by the length of SPACES. An image wider than
                // width gets no padding.
                builder.append(SPACES, 0, Math.min(width, SPACES.length()) - Math.min(image.length(), width));
                builder.append(image);
                if (stem != null)
                    builder.append(stem).append(n != 1 ? 's' : ' ');
                return builder;
            }
        };
    }
}
