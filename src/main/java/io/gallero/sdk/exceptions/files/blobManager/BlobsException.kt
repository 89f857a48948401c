package io.gallero.sdk.exceptions.files.blobManager

import java.io.IOException

class BlobsException(message: String) : IOException(message)
