package io.selrator.compose.ui
