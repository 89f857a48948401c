package io.gallero.sdk.exceptions.files.blobManager

import java.io.IOException

class BlobsDirectoryException(message: String) : IOException(message)
