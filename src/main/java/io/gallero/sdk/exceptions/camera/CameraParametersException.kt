package io.gallero.sdk.exceptions.camera

class CameraParametersException(message: String) : Exception(message)
